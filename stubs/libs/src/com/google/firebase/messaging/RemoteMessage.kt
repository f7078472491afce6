// Stand-in for Firebase Cloud Messaging's message: the payload's key/value data.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
