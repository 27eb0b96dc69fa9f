/*
 * Stand-in for the shadowsocks core (not served): the profiles, kept by id.
 */
package com.github.shadowsocks.database

object ProfileManager {
    private val profiles = LinkedHashMap<Long, Profile>()

    val allProfiles: List<Profile>?
        get() = profiles.values.toList()

    fun createProfile(profile: Profile = Profile()): Profile {
        profile.id = (profiles.keys.maxOrNull() ?: 0L) + 1
        profiles[profile.id] = profile
        return profile
    }

    fun updateProfile(profile: Profile) {
        profiles[profile.id] = profile
    }

    fun getProfile(id: Long): Profile? = profiles[id]
}
