package com.melnoria.oradohelper

/** Akun Orado yang dipakai saat mendaftar turnamen. */
class Account(
    val id: String,
    var label: String,
    var username: String,
    var password: String,
    var enabled: Boolean = true,
)
