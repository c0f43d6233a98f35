/*
 * Serializable applicant details that ParseConfig builds from the userData JSON. ObActivity copies
 * them into a new transaction request, except email, which is carried but never copied.
 */
package com.melririx.dob

import java.io.Serializable

class UserData : Serializable {

    var docID: String = "DNI".toString()
    var name: String = ""
    var lastName1: String = ""
    var lastName2: String = ""
    var mobilePhone: String = ""
    var country: String = ""
    var email: String = ""
    var application: String = "DemoHybrid_android"
    var clientID: String = "DemoHybrid_android"

    /**
     * Keeps every default shown above, so fields the caller never sets stay at those values.
     */
    constructor();

    constructor(docID: String, name: String, lastName1: String, lastName2: String,
                mobilePhone: String, country: String, eMail: String, application: String, clientID: String) {

        this.docID = docID
        this.name = name
        this.lastName1 = lastName1
        this.lastName2 = lastName2
        this.mobilePhone = mobilePhone
        this.country = country
        this.email = eMail
        this.application = application
        this.clientID = clientID
    }
}
