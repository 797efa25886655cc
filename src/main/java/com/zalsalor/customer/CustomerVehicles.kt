/*
 * Compose UI for choosing a vehicle type and listing a customer's vehicles, each held as a
 * JSONObject. The picker shows one chip per fixed type code, each with a canvas-drawn icon, and a
 * caption below that spells out the selected code. The table draws a header and then one row per
 * vehicle. Tapping a vehicle number opens that row's menu of ServiceCatalog services, which
 * reports the vehicle and the chosen service id through onAction; Remove hands the vehicle to
 * onRemove. Every chip and button is disabled while busy is true.
 */
package com.zalsalor.customer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.util.Locale

/**
 * Maps the picker's codes to readable names; any code not listed, "Other" among them, falls to
 * "Other vehicle".
 */
private fun vehicleTypeLabel(code: String): String = when (code) {
    "2W" -> "Two wheeler"
    "3W" -> "Three wheeler"
    "4W" -> "Four wheeler"
    "Bus" -> "Bus"
    "Truck" -> "Truck"
    else -> "Other vehicle"
}

@Composable
internal fun CustomerVehicleTypePicker(
    selected: String,
    busy: Boolean,
    onSelect: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This order sets the chip order on screen. "Other" matches no branch in vehicleTypeLabel
        // or the icon classifier, so it gets the generic label, colour and drawing.
        listOf("2W", "4W", "3W", "Bus", "Truck", "Other").forEach { type ->
            FilterChip(
                selected = selected == type,
                onClick = { onSelect(type) },
                label = {
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 0.dp, vertical = 6.dp)
                            .widthIn(min = 36.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The readable label is passed as the icon's name, so the classifier
                        // searches text such as "2w two wheeler" rather than the bare code.
                        CustomerVehicleTypeIcon(type, vehicleTypeLabel(type))
                        Text(
                            text = type,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                },
                enabled = !busy,
                shape = RoundedCornerShape(10.dp),
            )
        }
    }
    // The caption sits outside the Row, so the caller's container places it. A selected value
    // missing from the chip list still gets a caption, through the else branch.
    Text(
        text = vehicleTypeLabel(selected),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
internal fun CustomerVehiclesTable(
    vehicles: List<JSONObject>,
    busy: Boolean,
    onRemove: (JSONObject) -> Unit,
    onAction: (JSONObject, String) -> Unit,
) {
    // An empty list draws nothing at all, not even the card or the header.
    if (vehicles.isEmpty()) return
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
    ) {
        Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
            Row(modifier = Modifier.fillMaxWidth().padding(start = 10.dp, end = 8.dp, top = 8.dp, bottom = 8.dp)) {
                Text("Vehicle", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                // 78dp plus 68dp equals the fixed widths of a row's type column and Remove button.
                // The weighted Vehicle header therefore lines up with the weighted number cell
                // below it.
                Text("Type", modifier = Modifier.width(78.dp + 68.dp), style = MaterialTheme.typography.labelLarge)
            }
        }
        vehicles.forEachIndexed { index, vehicle ->
            if (index > 0) HorizontalDivider()
            // Open state is remembered per row position and reset when the id at that position
            // changes, for example after a row above is removed. optInt yields 0 when "id" is
            // absent.
            val menuOpen = remember(vehicle.optInt("id")) { mutableStateOf(false) }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The vehicle number is the menu trigger. Disabling it while busy stops a new
                    // service action from starting during an operation.
                    TextButton(
                        onClick = { menuOpen.value = true },
                        enabled = !busy,
                        contentPadding = PaddingValues(
                            horizontal = 2.dp,
                            vertical = 8.dp,
                        ),
                    ) {
                        CustomerVehicleLabel(vehicle)
                    }
                    // Anchored inside the weighted Box, so the menu opens from the number cell's
                    // top-start corner.
                    DropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = { menuOpen.value = false },
                    ) {
                        // The row's own MutableState goes in so that a picked item can close this
                        // menu.
                        CustomerVehicleMenu(menuOpen, onAction, vehicle)
                    }
                }
                // Vehicle type column: icon and type code.
                Column(modifier = Modifier.width(78.dp), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The raw type string serves as both code and label input, so a stored
                        // value like "Truck" or "2W" is classified either way.
                        CustomerVehicleTypeIcon(vehicle.optString("type"), vehicleTypeLabel(vehicle.optString("type")), 20.dp)
                        Text(vehicle.optString("type"), style = MaterialTheme.typography.labelMedium)
                    }
                }
                // Calls onRemove straight away with the whole JSONObject, with no confirmation
                // step.
                TextButton(
                    onClick = { onRemove(vehicle) },
                    modifier = Modifier.width(68.dp),
                    enabled = !busy,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text("Remove")
                }
            }
        }
    }
}

@Composable
internal fun CustomerVehicleLabel(vehicle: JSONObject) {
    // Only the "number" field is shown; no other vehicle field appears in the row.
    Text(vehicle.optString("number"), style = MaterialTheme.typography.bodyLarge)
}

/**
 * Items follow the order of ServiceCatalog.services, and onAction receives service.id, not the
 * title.
 */
@Composable
internal fun CustomerVehicleMenu(
    menuOpen: MutableState<Boolean>,
    onAction: (JSONObject, String) -> Unit,
    vehicle: JSONObject,
) {
    // One item for each service; picking one closes the menu first.
    ServiceCatalog.services.forEach { service ->
        DropdownMenuItem(
            text = { Text(service.title) },
            onClick = {
                menuOpen.value = false
                onAction(vehicle, service.id)
            },
        )
    }
}

@Composable
internal fun CustomerVehicleTypeIcon(
    code: String,
    name: String,
    iconSize: Dp = 22.dp,
) {
    // Joining code and name lets either one trigger a match. Locale.ROOT keeps lowercasing
    // independent of the device locale. "Truck" with "Truck" becomes "truck truck", which contains
    // "truck", so it is heavy.
    val key = "$code $name".lowercase(Locale.ROOT)
    val isBike = listOf("2w", "bike", "scooter", "two wheeler").any { key.contains(it) }
    val isAuto = listOf("3w", "auto", "rickshaw").any { key.contains(it) }
    val isHeavy = listOf("truck", "bus", "heavy", "commercial", "6w").any { key.contains(it) }
    // Check order sets precedence: bike, then auto, then heavy. A key matching none, such as "4w
    // four wheeler", takes the default blue.
    val color = when {
        isBike -> Color(0xFF137333)
        isAuto -> Color(0xFF9B6400)
        isHeavy -> Color(0xFF7251A3)
        else -> Color(0xFF0067B8)
    }
    Canvas(Modifier.size(iconSize)) {
        // Drawing is laid out on a 24x24 grid scaled to the canvas width.
        val unit = size.width / 24f
        // Scales grid coordinates to pixels. The stroke is 1.7 units, about 1.6dp on the 22dp
        // default.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) =
            drawLine(color, Offset(x1 * unit, y1 * unit), Offset(x2 * unit, y2 * unit), strokeWidth = unit * 1.7f)

        // Only bikes get a distinct shape. Auto sets just the colour and shares the car drawing
        // below.
        if (isBike) {
            // Outlined wheels of radius 3 at x 5 and 19 reach from 2 to 22, inside the 24-unit
            // grid.
            drawCircle(color, radius = 3f * unit, center = Offset(5f * unit, 17f * unit), style = Stroke(unit * 1.5f))
            drawCircle(color, radius = 3f * unit, center = Offset(19f * unit, 17f * unit), style = Stroke(unit * 1.5f))
            // These lines form the frame from the rear wheel to the front wheel, plus the seat and
            // handlebar strokes.
            line(5f, 17f, 10f, 10f)
            line(10f, 10f, 16f, 17f)
            line(10f, 10f, 17f, 10f)
            line(17f, 10f, 19f, 17f)
            line(8f, 8f, 12f, 8f)
            line(15f, 6f, 18f, 6f)
            line(18f, 6f, 19f, 17f)
        } else {
            // Body outline spans x 3 to 21 and y 11 to 19, and the roof lines below rise from its
            // top edge.
            drawRoundRect(
                color = color,
                topLeft = Offset(3f * unit, 11f * unit),
                size = Size(18f * unit, 8f * unit),
                cornerRadius = CornerRadius(2f * unit),
                style = Stroke(1.6f * unit),
            )
            line(5f, 11f, 8f, 5f)
            line(8f, 5f, 17f, 5f)
            line(17f, 5f, 20f, 11f)
            if (isHeavy) {
                // Heavy vehicles add a centre pillar and a line across the body top. These two
                // lines are the only drawing difference from cars and autos.
                line(12f, 5f, 12f, 17f)
                line(3f, 11f, 21f, 11f)
            }
            // Filled wheels of radius 2 are centred on the body's bottom edge at y 19.
            drawCircle(color, radius = 2f * unit, center = Offset(7f * unit, 19f * unit))
            drawCircle(color, radius = 2f * unit, center = Offset(18f * unit, 19f * unit))
        }
    }
}
