/*
 * A do-nothing callback that accepts a Boolean and ignores it.
 */
package com.ralrofen.message.fragment

private val AllEmptyCallback: (Boolean) -> Unit =
  { }
