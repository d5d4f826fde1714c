// Stand-in for the billing library's payload type that ir/bridavio/poolakey/j/c/a.kt names.
package ir.bridavio.poolakey.p

class a
