/*
 * Declares a single entry point, doAction, that takes no arguments.
 */
package com.pelsavio.dcs.autoticketing.jira;

public interface JiraAction {

	void doAction();
}
