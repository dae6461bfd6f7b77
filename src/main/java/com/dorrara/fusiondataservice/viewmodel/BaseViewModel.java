/*
 * Gives subclasses one alertMessage LiveData for messages shown to the user.
 */
package com.dorrara.fusiondataservice.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class BaseViewModel extends ViewModel {

    //提示信息
    public MutableLiveData<String> alertMessage = new MutableLiveData<>();
}
