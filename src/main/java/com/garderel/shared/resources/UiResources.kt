package com.garderel.shared.resources
