// Stand-in for the billing library's history-request type that ir/bridavio/poolakey/j/c/a.kt names.
package ir.bridavio.poolakey.j.h

class c
