/* Marks a future whose stored failure can be read without waiting. */
package failureaccess

interface InternalFailureAccess
