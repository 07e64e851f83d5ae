package com.tallavex.x220.position;

/**
 * Of these codes, Geolocation only ever reports PositionUnavailable.
 */
public enum PositionErrorCode
{
	/**
	 * Geolocation position permission denied.
	 */
	PermissionDenied,

	/**
	 * Geolocation position unavailable.
	 */
	PositionUnavailable,

	/**
	 * Geolocation position request timeout.
	 */
	Timeout
}
