// Stand-in for the billing library's subscribed-products type that ir/bridavio/poolakey/j/c/a.kt names.
package ir.bridavio.poolakey.j.g

class c
