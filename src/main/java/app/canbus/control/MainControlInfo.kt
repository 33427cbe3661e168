/*
 * Holds the main control's fields as text; CanbusResponseHandler.onMainControl creates it on the
 * first such packet and fills it, and toString joins the fields into one labelled line.
 */
package app.canbus.control

class MainControlInfo {
        var macAddress: String? = null
        var programDate: String? = null
        var programVersion: String? = null
        var power: String? = null
        var batteryVoltage: String? = null

        override fun toString(): String {
            return StringBuilder("Main Control: macAddress: ").append(macAddress).append(" program date: ").append(programDate)
                .append(" program version: ").append(programVersion).append(" pwr: ").append(power).append(" vbat: ").append(batteryVoltage)
                .toString()
        }
}
