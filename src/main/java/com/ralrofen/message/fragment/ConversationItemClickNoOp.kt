/*
 * A callback with no arguments whose body does nothing.
 */
package com.ralrofen.message.fragment

private val ConversationItemClickNoOp: () -> Unit = { }
