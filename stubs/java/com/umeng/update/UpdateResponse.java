/*
 * Stand-in for the UMeng update SDK's UpdateResponse: the update found by a check. With no update
 * server there is never one, so the app only passes it along.
 */
package com.umeng.update;

public class UpdateResponse {
}
