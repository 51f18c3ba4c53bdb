package com.selsatec.chat.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import r4.b_2;

/**
 * The five static LiveData fields are shared by every view model in the process. Only
 * resultLiveData and disposable belong to each instance.
 */
public class BaseViewModel extends ViewModel {
    protected static final MutableLiveData loadingLiveData = new MutableLiveData<>();

    protected static final MutableLiveData errorLiveData = new MutableLiveData<>();

    protected static final MutableLiveData successLiveData = new MutableLiveData<>();
    protected static final MutableLiveData toastLiveData = new MutableLiveData<>();
    protected static final MutableLiveData navigationLiveData = new MutableLiveData<>();

    protected b_2 disposable;

    protected final MutableLiveData resultLiveData = new MutableLiveData<>();

    /**
     * Dispose is skipped when there is no request or when a() already returns true.
     */
    private void disposeRequest() {
        if (disposable != null && !disposable.a()) {
            disposable.dispose();
        }
    }

    @Override
    protected void onCleared() {
        disposeRequest();
    }
}
