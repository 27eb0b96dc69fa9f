/*
 * Holds a country list and two private values, ct and location, and defines value equality,
 * hashing and toString over all three.
 */
package com.dornero.vpn.free.bean

class IpInfo {
    var country: List<String>? = null
        private set
    private var ct: Any? = null
    private var location: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IpInfo) return false

        if (country != other.country) return false
        if (ct != other.ct) return false
        if (location != other.location) return false

        return true
    }

    override fun hashCode(): Int {
        // Null country, ct and location each count as 0, so an instance with all three null hashes
        // to 0. ct is compared through its own equals, whatever its type.
        var result = country.hashCode()
        result = 31 * result + (ct?.hashCode() ?: 0)
        result = 31 * result + (location?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "IpInfo(country=$country, ct=$ct, location=$location)"
    }


}
