// Stand-in for the Firebase entry point of the outside Firebase services (see stubs/libs).
package com.google.firebase.ktx

object Firebase
