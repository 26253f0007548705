/* Look-alike of kotlin.NoWhenBranchMatchedException: a when with no branch for the value. */
package unnamed

class UnmatchedBranchException : RuntimeException()
