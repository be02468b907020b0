/*
 * Holds one text value in LiveData, set once in the constructor and exposed through getText as
 * read-only LiveData, so observers cannot change it.
 */
package com.caldalin.vmestetv.ui.serials;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SerialsViewModel extends ViewModel {

    private final MutableLiveData<String> mText;

    public SerialsViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is slideshow fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
