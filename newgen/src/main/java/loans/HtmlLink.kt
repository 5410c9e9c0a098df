package loans

/** The learning experience's address of a loan, under the name the record screen gives it. */
typealias HtmlLink = loan.LoanDetails
