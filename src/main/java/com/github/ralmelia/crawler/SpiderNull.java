package com.github.ralmelia.crawler;

/** The spider that stands where a plug-in failed to load. */
public class SpiderNull extends Spider {
}
