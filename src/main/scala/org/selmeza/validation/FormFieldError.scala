/*
 * Records one invalid form field: its name, submitted value and error message.
 */
package org.selmeza.validation

case class FormFieldError(name: String, value: String, error: String)
