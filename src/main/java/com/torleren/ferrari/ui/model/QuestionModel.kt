/*
 * Holds one question's title and content text as an immutable value.
 */
package com.torleren.ferrari.ui.model

data class QuestionModel(val title: String, val content: String)
