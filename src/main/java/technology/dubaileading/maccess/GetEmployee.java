/*
 * Fetches this device's employee list from a server off the main thread and stores it locally.
 * doInBackground posts the query from the first MyForceSyncParams and hands the reply stream to
 * process_xml. process_xml walks the whole document: it records the message, saves the device name
 * to the default shared preferences under DEVICENAME, and passes each editemp element to
 * parseEditEmployee, which reads that entry's child tags in a fixed sequence into one Employee.
 * Parsed employees are written to DataBaseHelper only when the message is "S", and onPostExecute
 * passes the resulting list to the callback.
 */
package technology.dubaileading.maccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import technology.dubaileading.maccess.model.Employee;
import technology.dubaileading.maccess.utils.AttendHelper;
import technology.dubaileading.maccess.utils.DataBaseHelper;
import technology.dubaileading.maccess.utils.NFCFunctions;
import technology.dubaileading.maccess.utils.ServiceUtils;

/**
 * Syncs the device's employees from the portal: posts the query, parses the reply and stores the
 * employees. A failed request hands null to the callback.
 */
class GetEmployee extends AsyncTask<MyForceSyncParams, Void, EmployeeList> {
    /**
     * When set to true, process_xml logs the whole reply under the tag XML before parsing it.
     * Being static, the switch applies to every instance.
     */
    static boolean dumpXml = false;
    /**
     * Used both for the database helper and for the shared preferences that receive the device
     * name.
     */
    Context context;

    /**
     * Invoked once per run, from onPostExecute.
     */
    Callback callback;

    public GetEmployee(Callback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    protected EmployeeList doInBackground(MyForceSyncParams... params) {
        // Only the first params element is read; any further ones are ignored.
        EmployeeList emplist;
        // The catch covers network errors, malformed XML and the NumberFormatException that
        // Integer.parseInt throws on a non-numeric flag in parseEditEmployee. In each case no
        // employee is written to the database and the result is null.
        try {
            emplist = process_xml(ServiceUtils.postQuery(params[0].url, params[0].query), new EmployeeList());
        } catch (Exception e) {
            return null;
        }
        // Comparing from the literal means a null msg yields false instead of throwing. Any
        // message other than exactly "S" still returns the parsed list, but without storing it.
        if ("S".equals(emplist.msg)) {
            DataBaseHelper db = DataBaseHelper.getInstance(context);
            // With deleteusers set, existing users are deleted first, before the parsed entries
            // are written.
            if (params[0].deleteusers) {
                db.deleteUsers();
            }
            // The editemp list is passed on even when the reply held no entries.
            db.update_employee(emplist.editemp);
        }
        return emplist;
    }

    @Override
    protected void onPostExecute(EmployeeList emplist) {
        // Runs on the main thread after doInBackground, so the callback may touch the UI, but it
        // must handle a null list.
        callback.run(emplist);
    }

    /**
     * The caller supplies the list to fill and gets the same object back. On the normal path the
     * stream is closed before returning.
     */
    public EmployeeList process_xml(InputStream in, EmployeeList emplist)  throws XmlPullParserException, IOException{

        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        // With namespaces off, getName returns tag names exactly as written, so the name checks
        // below compare against the raw tags.
        pullParserFactory.setNamespaceAware(false);
        XmlPullParser parser = pullParserFactory.newPullParser();

        // The debug dump reads the stream to its end, then gives the parser the text it read.
        if(true==dumpXml) {
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);
            String response = responseStrBuilder.toString();
            Log.i("XML", response);
            in.close();
            in = new ByteArrayInputStream(response.getBytes());
        }
        // A null encoding lets the parser work out the charset from the stream itself.
        parser.setInput(in, null);
        int eventType = parser.getEventType();

        // Branches that call next() themselves leave eventType on the event they reached. The
        // shared next() at the bottom then advances past that event.
        while(eventType != XmlPullParser.END_DOCUMENT){
            if(eventType == XmlPullParser.START_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    // The root response element carries no value of its own; the loop handles its
                    // children as it meets their start tags.
                    if (!parser.getName().equals("response")) {
                        if(parser.getName().equals("message")) {
                            // Example: for <message>S</message>, next() lands on TEXT "S" and msg
                            // becomes "S". An empty <message/> lands on its end tag, and msg is
                            // left unchanged.
                            eventType = parser.next();
                            if(eventType == XmlPullParser.TEXT)
                                emplist.msg = parser.getText();
                        }
                        else if(parser.getName().equals("editemp")){
                            // parseEditEmployee consumes the entry's children. Reading the event
                            // type afterwards lets the loop continue from wherever that method
                            // stopped.
                            emplist.editemp.add(parseEditEmployee(parser));
                            eventType = parser.getEventType();
                        }
                        else if(parser.getName().equals("devicename")){
                            eventType = parser.next();
                            if(eventType == XmlPullParser.TEXT){
                                String devicename = parser.getText();
                                // Saved as soon as it is parsed, before doInBackground checks the
                                // message, so the name is stored even for replies that are not
                                // "S". commit() writes synchronously.
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("DEVICENAME",devicename);
                                editor.commit();
                            }
                        }

                    }
                }
            }
            // Stops advancing once the end of the document has been reached.
            if(eventType != XmlPullParser.END_DOCUMENT)
                eventType = parser.next();
        }

        in.close();
        return emplist;
    }

    /**
     * Reads one editemp entry by walking its children in a fixed order. Each field is optional,
     * but it must appear in this order: a tag that arrives out of order fails its name check, and
     * so do all the checks after it. Each block calls next() to the text, to the end tag, then to
     * the next start tag; an element with no text is at its end tag at once, so it takes one call
     * less. This assumes no whitespace text sits between elements. A value of exactly one space
     * is treated as empty, and the field keeps its default.
     */
    private Employee parseEditEmployee(XmlPullParser parser) throws XmlPullParserException, IOException {
        NFCFunctions functions = new NFCFunctions();
        Employee employee = new Employee();
        // Set to false up front; only a non-blank iristemplate further down turns it on.
        employee.is_iristemplate = false;
        // Moves from the editemp start tag to its first child.
        parser.next();
        if (parser.getName().equals("empid")) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT) {
                if(!parser.getText().equals(" ")) {
                    employee.empcompid = parser.getText();
                }
            }
            if (eventType == XmlPullParser.TEXT)
                parser.next();
            parser.next();
        }

        if (parser.getName().equals("is_pin")) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT){
                if(!parser.getText().equals(" ")) {
                    // Any value above zero turns the flag on: "1" or "2" give true, "0" or "-1"
                    // give false. Non-numeric text throws NumberFormatException, which ends the
                    // whole sync with a null result.
                    int pinActive = Integer.parseInt(parser.getText());
                    employee.is_pin = pinActive > 0;
                }
            }
            if (eventType == XmlPullParser.TEXT)
                parser.next();
            parser.next();
        }

        if (parser.getName().equals("is_qr")) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT){
                if(!parser.getText().equals(" ")) {
                    int qrActive = Integer.parseInt(parser.getText());
                    employee.is_qr = qrActive > 0;
                }
            }
            if (eventType == XmlPullParser.TEXT)
                parser.next();
            parser.next();
        }

        if (parser.getName().equals("is_nfc")) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT){
                if(!parser.getText().equals(" ")) {
                    int nfcActive = Integer.parseInt(parser.getText());
                    employee.is_nfc = nfcActive > 0;
                }
            }
            if (eventType == XmlPullParser.TEXT)
                parser.next();
            parser.next();
        }

        if (parser.getName().equals("is_iris")) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT) {
                if(!parser.getText().equals(" ")) {
                    int irisActive = Integer.parseInt(parser.getText());
                    employee.is_iris = irisActive > 0;
                }
            }
            if (eventType == XmlPullParser.TEXT)
                parser.next();
            parser.next();
        }

        if (parser.getName().equals("datachange")) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT) {
                if(!parser.getText().equals(" "))
                    employee.status = Integer.parseInt(parser.getText());
            }
            if (eventType == XmlPullParser.TEXT)
                parser.next();
            parser.next();
        }

        // Name, designation and photo are read only for these three statuses. For any other
        // status, the reply must leave those three tags out, or the pin, qr, tagid and
        // iristemplate checks that follow will not match.
        if(employee.status == AttendHelper.CHANGE || employee.status == AttendHelper.NEW || employee.status == AttendHelper.ACTIVE){
            if(parser.getName().equals("empname")) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    if(!parser.getText().equals(" "))
                        employee.name = parser.getText();
                }
                if (eventType == XmlPullParser.TEXT)
                    parser.next();
                parser.next();
            }

            if(parser.getName().equals("empdesig")) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    if(!parser.getText().equals(" "))
                        employee.designation = parser.getText();
                }
                if (eventType == XmlPullParser.TEXT)
                    parser.next();
                parser.next();
            }

            if(parser.getName().equals("empphoto")) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    if(!parser.getText().equals(" "))
                        employee.photo = parser.getText();
                }
                if (eventType == XmlPullParser.TEXT)
                    parser.next();
                parser.next();
            }

        }

        if (parser.getName().equals("pin")) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT){
                if(!parser.getText().equals(" "))
                    employee.pin = parser.getText();
            }
            if (eventType == XmlPullParser.TEXT)
                parser.next();
            parser.next();
        }

        if (parser.getName().equals("qr")) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT){
                if(!parser.getText().equals(" ")) {
                    employee.qr = parser.getText();
                }
            }
            if (eventType == XmlPullParser.TEXT)
                parser.next();
            parser.next();
        }

        if (parser.getName().equals("tagid")) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT){
                if(!parser.getText().equals(" ")) {
                    employee.taguid = parser.getText();

                }

            }
            if (eventType == XmlPullParser.TEXT)
                parser.next();
            parser.next();
        }

        if (parser.getName().equals("iristemplate")) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT){
                if(!parser.getText().equals(" ")) {
                    employee.iristemplate = parser.getText();
                    // The flag marks that a template was actually received, not just that the tag
                    // was present.
                    employee.is_iristemplate = true;
                }
            }
            if (eventType == XmlPullParser.TEXT)
                parser.next();
            parser.next();
        }

        // The parser is left on the event after the last matched field, normally the editemp end
        // tag, and process_xml continues from there.
        return employee;

    }
}
