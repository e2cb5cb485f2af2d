/*
 * Declares VPNHomeController, an empty class with no fields or behaviour.
 */
package com.att.agnclient.controller;

public class VPNHomeController {
}
