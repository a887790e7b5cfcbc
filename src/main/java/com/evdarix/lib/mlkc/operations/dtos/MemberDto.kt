package com.evdarix.lib.mlkc.operations.dtos

/**
 * Answer of member/login: the signed-in member and the mids of its terms, comma separated.
 */
class MemberDto(
    val mid: String = "",
    val email: String = "",
    val rights: String = ""
)
