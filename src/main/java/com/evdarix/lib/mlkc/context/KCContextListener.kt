package com.evdarix.lib.mlkc.context

/**
 * Marker of the listeners a KCContext notifies; each operation declares the callbacks it sends.
 */
interface KCContextListener
