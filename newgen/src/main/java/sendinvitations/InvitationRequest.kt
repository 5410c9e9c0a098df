package sendinvitations

typealias InvitationRequest = pj.InvitationRequest
