package com.garderel.shared.exhibitions

/** The two tabs of the exhibition detail screen. */
public enum class ExhibitionDetailTab { Info, Participants }
