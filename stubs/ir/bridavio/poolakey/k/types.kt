// Stand-ins for result types of the billing library that ir/bridavio/poolakey/j/c/a.kt names.
// Plain types with no behaviour.
package ir.bridavio.poolakey.k

class e_2

class f_2

class g_2

class c

class a
