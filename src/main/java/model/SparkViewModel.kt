package model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.common.data.entity.ListUserEntity

/**
 * State of the spark page, shared by the container and the card page it shows.
 * cardList: each new page of cards (the card page appends every emission to its stack).
 * pastNum: cards already swiped in this session.
 * state: [STATE_CARDS] while cards remain, [STATE_EMPTY] once the stack ran out (the container
 * then fetches more or shows the waiting page); its changes are posted on [stateLiveData].
 */
class SparkViewModel : ViewModel() {

    companion object {
        const val STATE_EMPTY = 0
        const val STATE_CARDS = 1
    }

    val cardList = MutableLiveData<MutableList<ListUserEntity>>()

    var pastNum: Int = 0

    val stateLiveData = MutableLiveData(STATE_CARDS)

    var state: Int
        get() = stateLiveData.value ?: STATE_CARDS
        set(value) {
            stateLiveData.value = value
        }
}
