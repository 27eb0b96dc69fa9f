/*
 * Holds six nullable strings and one Int, transact. All are readable but cannot be assigned from
 * outside, and equality, hashing and toString cover all seven.
 */
package com.dornero.vpn.free.bean

class ServersItem {
    var artiller: String? = null
        private set
    var closure: String? = null
        private set
    var closuren: String? = null
        private set
    var hitch: String? = null
        private set
    /**
     * Has no getter, yet it is still compared, hashed and printed, so two items that differ only
     * in relay are unequal.
     */
    private var relay: String? = null
    var sundays: String? = null
        private set
    var transact: Int = 0
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ServersItem) return false

        if (artiller != other.artiller) return false
        if (closure != other.closure) return false
        if (closuren != other.closuren) return false
        if (hitch != other.hitch) return false
        if (relay != other.relay) return false
        if (sundays != other.sundays) return false
        if (transact != other.transact) return false

        return true
    }

    /**
     * Nulls count as 0, and transact is added last without scaling. With only transact = 5 set,
     * the hash is 5. With only sundays set, the hash is that string's hash times 31.
     */
    override fun hashCode(): Int {
        var result = artiller?.hashCode() ?: 0
        result = 31 * result + (closure?.hashCode() ?: 0)
        result = 31 * result + (closuren?.hashCode() ?: 0)
        result = 31 * result + (hitch?.hashCode() ?: 0)
        result = 31 * result + (relay?.hashCode() ?: 0)
        result = 31 * result + (sundays?.hashCode() ?: 0)
        result = 31 * result + transact
        return result
    }

    override fun toString(): String {
        return "ServersItem(artiller=$artiller, closure=$closure, closuren=$closuren, hitch=$hitch, relay=$relay, sundays=$sundays, transact=$transact)"
    }


}
