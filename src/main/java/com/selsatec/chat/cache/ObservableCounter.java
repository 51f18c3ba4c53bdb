/*
 * Holds a thread-safe integer counter and, when the caller asks, pushes each new value to
 * registered observers.
 */
package com.selsatec.chat.cache;

import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import app.common.ObserverList;

public class ObservableCounter {
	private final AtomicInteger counter = new AtomicInteger(0);
	private final ObserverList observers = new ObserverList();


	public void addObserver(Observer obs) {
		observers.addObserver(obs);
	}

	public int addToCounter(int delta, boolean needUpdate) {
		int result = counter.addAndGet(delta);
		// With needUpdate false the value changes silently, and observers learn of it only on a
		// later notifying call.
		if (needUpdate) {
			// 使用 ObserverList 通知观察者
			observers.notifyObservers(result);
		}
		return result;
	}

	public void reset(boolean needUpdate) {
		setCount(0, needUpdate);
	}

	public int getCount() {
		int count = counter.get();
		// Reads clamp negatives to 0, but addToCounter and increment return and broadcast the raw
		// value, so observers can see a negative number.
		if(count < 0)
			count = 0;
		return count;
	}

	public int increment(boolean needUpdate){
		int result = counter.incrementAndGet();
		if (needUpdate) {
			// 使用 ObserverList 通知观察者
			observers.notifyObservers(result);
		}
		return result;
	}


	public void removeObserver(Observer obs) {
		observers.removeObserver(obs);
	}

	public void setCount(int value, boolean needUpdate){
		counter.set(value);
		if (needUpdate) {
			// 使用 ObserverList 通知观察者
			observers.notifyObservers(value);
		}
	}
}
