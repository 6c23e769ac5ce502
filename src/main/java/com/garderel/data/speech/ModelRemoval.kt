/*
 * Names three removal outcomes: removed, busy, or failed.
 */
package com.garderel.data.speech

enum class ModelRemoval { Removed, Busy, Failed }
