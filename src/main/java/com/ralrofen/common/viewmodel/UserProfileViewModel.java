package com.ralrofen.common.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.ralrofen.common.data.entity.CustomizedHobbyEntity;
import com.ralrofen.common.data.entity.ListUserEntity;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;

/**
 * A profile page shared between its host screen and the profile fragment: which user is shown
 * (id plus the list row it was opened from), where it was opened from, the album to jump to, the
 * host's "more" button (taps, and whether it may show) and the edited custom hobbies.
 */
public class UserProfileViewModel extends ViewModel {

    private final MutableLiveData<Pair<String, ListUserEntity>> userInfo = new MutableLiveData<>();
    private final MutableLiveData<String> openFrom = new MutableLiveData<>();
    private final MutableLiveData<Integer> jumpToAlbum = new MutableLiveData<>();
    private final MutableLiveData<Unit> moreClick = new MutableLiveData<>();
    private final MutableLiveData<Boolean> canMoreAction = new MutableLiveData<>(false);
    private final MutableLiveData<List<CustomizedHobbyEntity>> customizedHobbyList = new MutableLiveData<>();

    public MutableLiveData<Pair<String, ListUserEntity>> getUserInfo() {
        return userInfo;
    }

    public MutableLiveData<String> getOpenFrom() {
        return openFrom;
    }

    public MutableLiveData<Integer> getJumpToAlbum() {
        return jumpToAlbum;
    }

    public MutableLiveData<Unit> getMoreClick() {
        return moreClick;
    }

    public MutableLiveData<Boolean> getCanMoreAction() {
        return canMoreAction;
    }

    public MutableLiveData<List<CustomizedHobbyEntity>> getCustomizedHobbyList() {
        return customizedHobbyList;
    }
}
