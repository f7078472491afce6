package com.ralrofen.common.data.entity

/** The help center's answer to a typed question; empty when none fits. */
data class AiAnswerEntity(var answer: String = "")
