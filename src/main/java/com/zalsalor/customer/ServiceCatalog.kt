/*
 * Holds a fixed, ordered list of eight CustomerService entries in a singleton object, which Kotlin
 * builds on first access to ServiceCatalog. Each entry passes a distinct lowercase key, a title, a
 * one-line description, a short uppercase code, a hexadecimal value and a list of strings.
 */
package com.zalsalor.customer

object ServiceCatalog {
    /**
     * The hexadecimal arguments exceed the Int range, so they are Long literals, written in the
     * same form as the theme's Color arguments; parking and service both use 0xFF0067B8, the
     * theme's primary value.
     */
    val services = listOf(
        CustomerService("parking", "Parking", "Explore parking and facility solutions.", "P", 0xFF0067B8, listOf("Parking AI Software", "FASTag payments", "Monthly passes", "Valet services", "Parking manpower", "Access devices", "EV charging", "Solar canopies")),
        CustomerService("insurance", "Insurance", "Discuss cover for your vehicle.", "IN", 0xFF7251A3, listOf("New policy enquiries", "Policy renewal", "Cover requirements")),
        CustomerService("sales", "Sell a vehicle", "Share the vehicle you want to sell.", "S", 0xFF137333, listOf("Vehicle details", "Document requirements", "Selling enquiry")),
        CustomerService("purchase", "Buy a vehicle", "Tell us what your next vehicle needs.", "B", 0xFF007D83, listOf("Vehicle preferences", "Budget and location", "Buying enquiry")),
        CustomerService("items", "Vehicle items", "Find support for accessories and equipment.", "IT", 0xFF9B6400, listOf("Accessories", "Vehicle essentials", "Product enquiries")),
        CustomerService("challan", "Challan", "Ask for help understanding the next steps.", "CH", 0xFFB04470, listOf("Challan enquiries", "Document guidance", "Service support")),
        CustomerService("service", "Vehicle service", "Describe your maintenance or repair needs.", "SV", 0xFF0067B8, listOf("Maintenance", "Repair enquiries", "Service requirements")),
        CustomerService("assistance", "Roadside assistance", "Discuss support for your vehicle.", "A", 0xFFB3261E, listOf("Breakdown enquiries", "Towing enquiries", "Service coordination"))
    )
}
