/*
 * Declares an empty PermissionHelper class with no members or behavior.
 */
package com.dratadex.soundless.core

class PermissionHelper
