/*
 * Stand-in for Seraph's SecurityController: whether security is enabled.
 */
package com.atlassian.seraph.controller;

public interface SecurityController {

	boolean isSecurityEnabled();
}
