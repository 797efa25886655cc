/*
 * Draws the app's wordmark drawable as a composable image, at a width the caller sets that
 * defaults to 150 dp.
 */
package com.zalsalor.customer

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ZalsaLorBrand(width: Dp = 150.dp) {
    // Accessibility services announce the content description for this image.
    Image(
        painter = painterResource(R.drawable.zalsalor_wordmark),
        contentDescription = "ZalsaLor UserApp",
        modifier = Modifier.width(width)
    )
}
