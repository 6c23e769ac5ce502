package com.garderel.shared.contacts

/** Режим экрана: свой код или сканирование чужого. */
enum class QrMode { MY_CODE, SCAN }
