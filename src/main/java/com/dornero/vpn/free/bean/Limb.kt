/*
 * Pairs closuren with a private relay list and gives both value equality, hashing and a readable
 * toString.
 */
package com.dornero.vpn.free.bean

class Limb {
    var closuren: String? = null
        private set
    private var relay: List<*>? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Limb) return false

        if (closuren != other.closuren) return false
        if (relay != other.relay) return false

        return true
    }

    override fun hashCode(): Int {
        // Null fields count as 0. With closuren null and relay an empty list, the hash is 31*0 + 1
        // = 1, because an empty List hashes to 1.
        var result = closuren?.hashCode() ?: 0
        result = 31 * result + (relay?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Limb(closuren=$closuren, relay=$relay)"
    }

}
