ng_jsonp_callback_handler({
    "language": "Language",
    "loading": "Loading…",
    "modelNotFound": "The model could not be found.",
    "siteNotFound": "The published site could not be read.",
    "backToModel": "Back to the model",
    "owner": "Owner",
    "group": "Group",
    "created": "Created",
    "lastModified": "Last modified",
    "lastModifiedBy": "Last modified by",
    "version": "Version",
    "approvedDate": "Approved",
    "approvedBy": "Approved by",
    "approvalMessage": "Approval message",
    "maintainers": "Maintainers",
    "reviewers": "Reviewers",
    "approvers": "Approvers"
});
