/*
 * Declares an empty final class with no fields or methods.
 */
package com.valsalio.reteste.secure;

public final class AutomaticRecloneBootstrap$$ExternalSyntheticBackport0 { }
