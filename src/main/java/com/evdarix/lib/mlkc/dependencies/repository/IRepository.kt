package com.evdarix.lib.mlkc.dependencies.repository

/**
 * Marker of the app's repositories.
 */
interface IRepository
