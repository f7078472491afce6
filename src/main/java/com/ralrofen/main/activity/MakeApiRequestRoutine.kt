/*
 * Runs MainActivity's makeApiRequestFlow as a suspend extension on CoroutineScope.
 */
package com.ralrofen.main.activity

import kotlinx.coroutines.CoroutineScope

class MakeApiRequestRoutine(private val activity: MainActivity) {
        suspend fun CoroutineScope.invoke()=activity.makeApiRequestFlow()
}
