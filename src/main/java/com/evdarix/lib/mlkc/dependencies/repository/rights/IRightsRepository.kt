/*
 * Marker type for the rights repository; it declares no members of its own.
 */
package com.evdarix.lib.mlkc.dependencies.repository.rights

import com.evdarix.lib.mlkc.dependencies.repository.IRepository

interface IRightsRepository : IRepository
