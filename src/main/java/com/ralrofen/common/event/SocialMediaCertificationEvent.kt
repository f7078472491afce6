package com.ralrofen.common.event

/** A social media badge was sent for review. */
class SocialMediaCertificationEvent
