/*
 * Declares an empty class with no members, so only its type distinguishes it.
 */
package com.raltelin.app.event

class ExitEvent
