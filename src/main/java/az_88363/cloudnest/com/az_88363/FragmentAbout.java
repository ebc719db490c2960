/*
 * Shows an About screen with the app's version name and a privacy policy rendered from an HTML
 * string. When the framework creates the view, the layout is inflated, the two text views are
 * looked up, and they are filled from getVersionName and strPrivacy. Each time the fragment
 * resumes, it casts its host to AppMainActivity and passes the title bar manager the title "About"
 * plus a listener that pops the fragment back stack. The text views are set only in onCreateView,
 * so they can be used only after the view exists.
 */
package az_88363.cloudnest.com.az_88363;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Built on the platform android.app.Fragment and FragmentManager, not the support library
 * versions, so its host and back stack must come from those same framework classes.
 */
public class FragmentAbout extends Fragment {
    static String TAG="FragmentAbout";
    /**
     * Set in onCreateView from the inflated layout; null until the first view has been created.
     */
    TextView txtVersion;
    TextView txtPrivacy;
    boolean isRunning=true;
    int count=0;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself; attaching it here as well would give the view a parent twice, and the later add
        // would fail.
        View v=inflater.inflate(R.layout.fragment_about, container, false);
        // If the layout has no view with this id, findViewById gives null and the setText call
        // below throws.
        txtVersion=v.findViewById(R.id.txtVersion);
        txtPrivacy=v.findViewById(R.id.txtPrivacy);
        // getActivity is non-null here because onCreateView runs only while the fragment is
        // attached; the shown text is whatever getVersionName returns, which is empty when the
        // lookup fails.
        txtVersion.setText(getVersionName(getActivity()));
        // Html.fromHtml turns the b tags into bold spans and each br into a line break, so the
        // policy keeps its headings and paragraph gaps inside a single TextView. The string is
        // rebuilt every time the view is created.
        txtPrivacy.setText(Html.fromHtml(strPrivacy()));
        return v;
    }

    /**
     * Asks the PackageManager about this app's own package and returns the versionName declared in
     * the manifest. A NameNotFoundException is caught and printed, so callers get a value back
     * rather than an exception; the result can still be null when the manifest declares no
     * versionName.
     */
    public String getVersionName(Context context){
        PackageManager packageManager=context.getPackageManager();
        // Default kept when the lookup throws, so the failure path returns an empty string rather
        // than null.
        String version="";
        PackageInfo packageInfo;
        try{
            // Flags 0 requests only the basic package fields, which include versionName; no
            // activities, permissions or signatures are loaded.
            packageInfo=packageManager.getPackageInfo(context.getPackageName(), 0);
            version=packageInfo.versionName;
        }catch(PackageManager.NameNotFoundException e){
            // The exception is only printed; execution falls through to return the empty default.
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Runs every time the fragment becomes active, including after the host activity resumes, so
     * the title bar is set for this screen on each resume rather than once.
     */
    @Override
    public void onResume(){
        // Fragment requires the super call; leaving it out makes the framework throw
        // SuperNotCalledException.
        super.onResume();
        // The cast throws ClassCastException if the fragment is hosted by any other activity, so
        // it must only be shown inside AppMainActivity.
        AppMainActivity mainActivity=(AppMainActivity)getActivity();
        // A new listener is created on each resume and passed to the title bar manager together
        // with the "About" title.
        mainActivity.getTitleBarMgr().Mode_ShowBack("About", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // press Back
                FragmentManager fragmentMgr=getFragmentManager();
                // popBackStack is asynchronous: it queues a pop of the topmost back-stack entry
                // and does nothing if the stack is empty, so leaving this screen relies on it
                // having been added with a back-stack entry.
                fragmentMgr.popBackStack();
            }
        });
    }
    /**
     * Builds one HTML string by appending fixed lines in order; it takes no input and returns the
     * same text on every call. Headings are wrapped in b tags and every line ends with br, so a
     * paragraph line followed by a line holding only br gives two breaks in a row, which renders
     * as one empty line between paragraphs.
     */
    String strPrivacy(){
        // Starts empty so each following line appends onto a non-null string.
        String result="";
        result+="<b>Privacy Policy of Sample Gauges Ltd.</b><br/>";
        result+="In order to receive information about your Personal Data, the purposes and the parties the Data is shared with, contact the Owner.<br/>";
        result+="<br/>";
        result+="<b>Owner and Data Controller</b><br/>";
        result+="Sample Gauges Ltd. - No.1, Example Road, Example District, Example City 000<br/>";
        result+="<br/>";
        result+="<b>Owner contact email:</b> contact@vendor.example<br/>";
        result+="<br/>";
        result+="<b>Types of Data collected</b><br/>";
        result+="The owner does not provide a list of Personal Data types collected.<br/>";
        result+="<br/>";
        result+="Complete details on each type of Personal Data collected are provided in the dedicated sections of this privacy policy or by specific explanation texts displayed prior to the Data collection.<br/>";
        result+="Personal Data may be freely provided by the User, or, in case of Usage Data, collected automatically when using this Application.<br/>";
        result+="Unless specified otherwise, all Data requested by this Application is mandatory and failure to provide this Data may make it impossible for this Application to provide its services. In cases where this Application specifically states that some Data is not mandatory, Users are free not to communicate this Data without consequences to the availability or the functioning of the Service.<br/>";
        result+="Users who are uncertain about which Personal Data is mandatory are welcome to contact the Owner.<br/>";
        result+="Any use of Cookies \u2013 or of other tracking tools \u2013 by this Application or by the owners of third-party services used by this Application serves the purpose of providing the Service required by the User, in addition to any other purposes described in the present document and in the Cookie Policy, if available.<br/>";
        result+="<br/>";
        result+="Users are responsible for any third-party Personal Data obtained, published or shared through this Application and confirm that they have the third party's consent to provide the Data to the Owner.<br/>";
        result+="<br/>";
        result+="<b>Mode and place of processing the Data</b><br/>";
        result+="Methods of processing<br/>";
        result+="The Owner takes appropriate security measures to prevent unauthorized access, disclosure, modification, or unauthorized destruction of the Data.<br/>";
        result+="The Data processing is carried out using computers and/or IT enabled tools, following organizational procedures and modes strictly related to the purposes indicated. In addition to the Owner, in some cases, the Data may be accessible to certain types of persons in charge, involved with the operation of this Application (administration, sales, marketing, legal, system administration) or external parties (such as third-party technical service providers, mail carriers, hosting providers, IT companies, communications agencies) appointed, if necessary, as Data Processors by the Owner. The updated list of these parties may be requested from the Owner at any time.<br/>";
        result+="<br/>";
        result+="<b>Legal basis of processing</b><br/>";
        result+="The Owner may process Personal Data relating to Users if one of the following applies:<br/>";
        result+="<br/>";
        result+="Users have given their consent for one or more specific purposes. Note: Under some legislations the Owner may be allowed to process Personal Data until the User objects to such processing (\u201copt-out\u201d), without having to rely on consent or any other of the following legal bases. This, however, does not apply, whenever the processing of Personal Data is subject to Taiwan data protection law; <br/>";
        result+="provision of Data is necessary for the performance of an agreement with the User and/or for any pre-contractual obligations thereof; <br/>";
        result+="processing is necessary for compliance with a legal obligation to which the Owner is subject; <br/>";
        result+="processing is related to a task that is carried out in the public interest or in the exercise of official authority vested in the Owner; <br/>";
        result+="processing is necessary for the purposes of the legitimate interests pursued by the Owner or by a third party. <br/>";
        result+="In any case, the Owner will gladly help to clarify the specific legal basis that applies to the processing, and in particular whether the provision of Personal Data is a statutory or contractual requirement, or a requirement necessary to enter into a contract. <br/>";
        result+="<br/>";
        result+="<b>Place</b><br/>";
        result+="The Data is processed at the Owner's operating offices and in any other places where the parties involved in the processing are located.<br/>";
        result+="<br/>";
        result+="Depending on the User's location, data transfers may involve transferring the User's Data to a country other than their own. To find out more about the place of processing of such transferred Data, Users can check the section containing details about the processing of Personal Data.<br/>";
        result+="<br/>";
        result+="Users are also entitled to learn about the legal basis of Data transfers to a country outside the Taiwan or to any international organization governed by public international law or set up by two or more countries, such as the UN, and about the security measures taken by the Owner to safeguard their Data.<br/>";
        result+="<br/>";
        result+="If any such transfer takes place, Users can find out more by checking the relevant sections of this document or inquire with the Owner using the information provided in the contact section.<br/>";
        result+="<br/>";
        result+="<b>Retention time</b><br/>";
        result+="Personal Data shall be processed and stored for as long as required by the purpose they have been collected for.<br/>";
        result+="<br/>";
        result+="Therefore:<br/>";
        result+="<br/>";
        result+="Personal Data collected for purposes related to the performance of a contract between the Owner and the User shall be retained until such contract has been fully performed. <br/>";
        result+="Personal Data collected for the purposes of the Owner\u2019s legitimate interests shall be retained as long as needed to fulfill such purposes. Users may find specific information regarding the legitimate interests pursued by the Owner within the relevant sections of this document or by contacting the Owner. <br/>";
        result+="The Owner may be allowed to retain Personal Data for a longer period whenever the User has given consent to such processing, as long as such consent is not withdrawn. Furthermore, the Owner may be obliged to retain Personal Data for a longer period whenever required to do so for the performance of a legal obligation or upon order of an authority.<br/>";
        result+="<br/>";
        result+="Once the retention period expires, Personal Data shall be deleted. Therefore, the right to access, the right to erasure, the right to rectification and the right to data portability cannot be enforced after expiration of the retention period.<br/>";
        result+="<br/>";
        result+="<b>Further information about Personal Data</b><br/>";
        // These two subheadings carry no b tags, so they render as plain lines, unlike the bold
        // section headings.
        result+="Bluetooth<br/>";
        result+="The rights of Users<br/>";
        result+="Users may exercise certain rights regarding their Data processed by the Owner.<br/>";
        result+="<br/>";
        result+="In particular, Users have the right to do the following:<br/>";
        result+="<br/>";
        result+="Withdraw their consent at any time. Users have the right to withdraw consent where they have previously given their consent to the processing of their Personal Data. <br/>";
        result+="Object to processing of their Data. Users have the right to object to the processing of their Data if the processing is carried out on a legal basis other than consent. Further details are provided in the dedicated section below. <br/>";
        result+="Access their Data. Users have the right to learn if Data is being processed by the Owner, obtain disclosure regarding certain aspects of the processing and obtain a copy of the Data undergoing processing. <br/>";
        result+="Verify and seek rectification. Users have the right to verify the accuracy of their Data and ask for it to be updated or corrected. <br/>";
        result+="Restrict the processing of their Data. Users have the right, under certain circumstances, to restrict the processing of their Data. In this case, the Owner will not process their Data for any purpose other than storing it. <br/>";
        result+="Have their Personal Data deleted or otherwise removed. Users have the right, under certain circumstances, to obtain the erasure of their Data from the Owner. <br/>";
        result+="Receive their Data and have it transferred to another controller. Users have the right to receive their Data in a structured, commonly used and machine readable format and, if technically feasible, to have it transmitted to another controller without any hindrance. This provision is applicable provided that the Data is processed by automated means and that the processing is based on the User's consent, on a contract which the User is part of or on pre-contractual obligations thereof. <br/>";
        result+="Lodge a complaint. Users have the right to bring a claim before their competent data protection authority. <br/>";
        result+="Details about the right to object to processing<br/>";
        result+="Where Personal Data is processed for a public interest, in the exercise of an official authority vested in the Owner or for the purposes of the legitimate interests pursued by the Owner, Users may object to such processing by providing a ground related to their particular situation to justify the objection.<br/>";
        result+="<br/>";
        result+="Users must know that, however, should their Personal Data be processed for direct marketing purposes, they can object to that processing at any time without providing any justification. To learn, whether the Owner is processing Personal Data for direct marketing purposes, Users may refer to the relevant sections of this document. <br/>";
        result+="<br/>";
        result+="<b>How to exercise these rights</b><br/>";
        result+="Any requests to exercise User rights can be directed to the Owner through the contact details provided in this document. These requests can be exercised free of charge and will be addressed by the Owner as early as possible and always within one month.<br/>";
        result+="<br/>";
        result+="<b>Additional information about Data collection and processing</b><br/>";
        result+="Legal action<br/>";
        result+="The User's Personal Data may be used for legal purposes by the Owner in Court or in the stages leading to possible legal action arising from improper use of this Application or the related Services.<br/>";
        result+="The User declares to be aware that the Owner may be required to reveal personal data upon request of public authorities. <br/>";
        result+="<br/>";
        result+="<b>Additional information about User's Personal Data</b><br/>";
        result+="In addition to the information contained in this privacy policy, this Application may provide the User with additional and contextual information concerning particular Services or the collection and processing of Personal Data upon request. <br/>";
        result+="<br/>";
        result+="<b>System logs and maintenance</b><br/>";
        result+="For operation and maintenance purposes, this Application and any third-party services may collect files that record interaction with this Application (System logs) use other Personal Data (such as the IP Address) for this purpose. <br/>";
        result+="<br/>";
        result+="<b>Information not contained in this policy</b><br/>";
        result+="More details concerning the collection or processing of Personal Data may be requested from the Owner at any time. Please see the contact information at the beginning of this document. <br/>";
        result+="<br/>";
        // The same curly-quote escapes as earlier, here inside a bold heading.
        result+="<b>How \u201cDo Not Track\u201d requests are handled</b><br/>";
        result+="This Application does not support \u201cDo Not Track\u201d requests.<br/>";
        result+="To determine whether any of the third-party services it uses honor the \u201cDo Not Track\u201d requests, please read their privacy policies. <br/>";
        result+="<br/>";
        result+="<b>Changes to this privacy policy</b><br/>";
        result+="The Owner reserves the right to make changes to this privacy policy at any time by giving notice to its Users on this page and possibly within this Application and/or - as far as technically and legally feasible - sending a notice to Users via any contact information available to the Owner. It is strongly recommended to check this page often, referring to the date of the last modification listed at the bottom. <br/>";
        result+="<br/>";
        result+="Should the changes affect processing activities performed on the basis of the User\u2019s consent, the Owner shall collect new consent from the User, where required. <br/>";
        // The whole string goes to Html.fromHtml in onCreateView; a new section is added by
        // appending lines before this return, each ending with br.
        return result;
    }
}
