package com.garderel.shared.team

import com.garderel.shared.org.TeamMember

/** The team roster. */
data class TeamData(val members: List<TeamMember>)
