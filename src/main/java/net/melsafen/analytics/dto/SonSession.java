package net.melsafen.analytics.dto;

import net.melsafen.jhub.json.SonSuccess;

/** The analytics service's answer to a new session. */
public class SonSession extends SonSuccess {
}
