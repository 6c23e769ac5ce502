package com.garderel.shared.shell

/** The shell's bottom tabs, in tab-bar order. */
enum class MainTab { Home, Exhibitions, Contacts, Chats }
