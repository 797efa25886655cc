/*
 * Sets the activity's whole content to a themed column with 16 dp padding and 10 dp gaps, showing
 * the brand composable above CustomerAccountScreen. Scrolling belongs to the column, so the
 * account screen is laid out as one of its children.
 */
package com.zalsalor.customer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ZalsaLorCustomerTheme {
                Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    ZalsaLorBrand()
                    CustomerAccountScreen()
                }
            }
        }
    }
}
