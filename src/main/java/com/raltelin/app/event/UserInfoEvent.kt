/*
 * Data class holding one Int, fs, defaulting to 0, so equality and copy depend only on it.
 */
package com.raltelin.app.event

data class UserInfoEvent (val fs:Int = 0)
