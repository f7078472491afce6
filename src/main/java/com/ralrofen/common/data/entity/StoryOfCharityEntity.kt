package com.ralrofen.common.data.entity

/** The volunteer-work ("storyOfCharity") section of a profile: a story section. */
typealias StoryOfCharityEntity = ProfileStoryEntity
