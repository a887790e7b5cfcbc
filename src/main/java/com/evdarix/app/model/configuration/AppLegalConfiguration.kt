/*
 * Holds a Context and takes every legal page address unchanged from BaseLegalConfiguration.
 */
package com.evdarix.app.model.configuration

import android.content.Context
import com.evdarix.app.model.configuration.generated.BaseLegalConfiguration

class AppLegalConfiguration(
    val context: Context
) : BaseLegalConfiguration()
