/*
 * Base ViewModel that gives subclasses LiveData channels and one RxJava Disposable, which
 * onCleared disposes. The loading, error, success, toast and navigation channels are static, so
 * every subclass instance in the process shares them, while resultLiveData belongs to each
 * instance.
 */
package com.selsatec.chat.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import io.reactivex.disposables.Disposable;

public class BaseViewModel extends ViewModel {
    protected static final MutableLiveData loadingLiveData = new MutableLiveData<>();

    protected static final MutableLiveData errorLiveData = new MutableLiveData<>();

    protected static final MutableLiveData successLiveData = new MutableLiveData<>();
    protected static final MutableLiveData toastLiveData = new MutableLiveData<>();
    protected static final MutableLiveData navigationLiveData = new MutableLiveData<>();

    /**
     * Only one request is tracked: a new assignment replaces the reference, and onCleared disposes
     * whatever it holds at that moment.
     */
    protected Disposable disposable;

    protected final MutableLiveData resultLiveData = new MutableLiveData<>();

    /**
     * Dispose is skipped when there is no request or when isDisposed() already returns true.
     */
    private void disposeRequest() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    protected void onCleared() {
        disposeRequest();
    }
}
