/*
 * Plain holders: a built config keeping its name and annotations, three types each with one shared
 * instance, one mutable slot, and empty marker types.
 */
package unnamed

/** A built config: V its name, W its annotations by type. */
class ww(@JvmField val V: String, @JvmField val W: Map<*, *>)

class au { companion object { @JvmField val V = au() } }
class bu { companion object { @JvmField val V = bu() } }
class cu { companion object { @JvmField val V = cu() } }

class he { @JvmField var a: Any? = null }

class db1
class kd2
class jd
class qd
