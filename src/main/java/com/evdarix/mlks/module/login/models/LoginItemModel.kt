package com.evdarix.mlks.module.login.models

/**
 * Base of the rows the login presenter builds.
 */
abstract class LoginItemModel
