package app.renvetra.network;

import app.renvetra.TestSupport;
import app.renvetra.app.MyApplication;
import app.renvetra.database.DatabaseHandler;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Article;
import app.renvetra.network.model.Company;
import app.renvetra.network.model.Coursework;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Message;
import app.renvetra.network.model.Profile;
import app.renvetra.network.model.Programme;
import app.renvetra.stub.ApiStandIn;

import com.android.volley.VolleyError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The request rules the jobs rest on, against the API stand-in: a refusal reaches the ApiError
 * callback with the server's message, a server that is down reaches onRequestFailed, the stored
 * profile's api key names the user, and search and participant answers map to the models.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    private static final String DATA = "{'signed_in': '1', 'programmes': [{'id': '1', 'name': 'P'}],"
            + "'companies': [{'id': '1', 'name': 'Acme'}],"
            + "'users': [{'user_id': '1', 'first_name': 'Ann', 'last_name': 'Admin', 'company_id': '1', 'password': 'a1', 'api_key': 'ka'},"
            + " {'user_id': '2', 'first_name': 'Bob', 'last_name': 'Member', 'company_id': '1', 'password': 'b1', 'api_key': 'kb'},"
            + " {'user_id': '3', 'first_name': 'Cy', 'last_name': 'Other', 'company_id': '1', 'password': 'c1', 'api_key': 'kc'}],"
            + "'discussions': [{'id': '11', 'type': '1', 'title': 'Markets abroad', 'user_id': '1', 'participants': ['1', '2'],"
            + "  'created_at': '2016-03-01 10:00:00', 'messages': ["
            + "  {'id': '1', 'user_id': '1', 'message': 'Check the price first', 'created_at': '2016-03-01 10:01:00'},"
            + "  {'id': '2', 'user_id': '2', 'message': 'Freight is the issue', 'created_at': '2016-03-01 10:02:00'}]},"
            + " {'id': '12', 'type': '1', 'title': 'Hiring', 'user_id': '2', 'participants': ['2'], 'created_at': '2016-03-02 10:00:00'}],"
            + "'articles': [{'id': '21', 'type': '1', 'title': 'Pricing', 'content': 'c', 'created_at': '2016-03-01 09:00:00',"
            + "  'tags': [{'id': '5', 'name': 'export'}]},"
            + " {'id': '22', 'type': '1', 'title': 'Cash', 'content': 'c', 'created_at': '2016-03-01 09:00:00', 'tags': []}]}";

    private ApiStandIn standIn;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        standIn = TestSupport.standIn(DATA);
        // Signed in as Bob: his api key is sent, while the stand-in's default user is Ann.
        DatabaseHandler.getInstance(MyApplication.getInstance()).insertProfile(profile("2", "kb"), new Discussion());
    }

    @Test
    public void refusalReachesTheApiErrorCallbackWithTheServersMessage() throws Exception {
        new ChangePasswordRequest(recorder).update("wrong", "new1");
        TestSupport.idleUntil(() -> !recorder.calls.isEmpty(), 10000);
        assertEquals(Arrays.asList("onPasswordUpdateFailed The old password is not correct"), recorder.calls);
        assertEquals("b1", standIn.password("2"));

        recorder.calls.clear();
        new ChangePasswordRequest(recorder).update("b1", "new1");
        TestSupport.idleUntil(() -> !recorder.calls.isEmpty(), 10000);
        assertEquals(Arrays.asList("onPasswordUpdated"), recorder.calls);
        assertEquals("new1", standIn.password("2"));
        assertEquals("a1", standIn.password("1"));
    }

    @Test
    public void serverThatIsDownReachesOnRequestFailed() throws Exception {
        TestSupport.stopStandIn();
        try {
            new CourseworkRequest(recorder).execute(null);
            TestSupport.idleUntil(() -> !recorder.calls.isEmpty(), 10000);
            assertEquals(Arrays.asList("onRequestFailed"), recorder.calls);
        } finally {
            TestSupport.standIn(DATA);
        }
    }

    @Test
    public void searchAnswersMapToTheModels() throws Exception {
        new DiscussionsRequest(recorder).search("11", "freight");
        TestSupport.idleUntil(() -> !recorder.calls.isEmpty(), 10000);
        assertEquals(Arrays.asList("onDiscussionReceived Markets abroad [2 Freight is the issue Bob Member]"), recorder.calls);

        recorder.calls.clear();
        new DiscussionsRequest(recorder).search(null, "HIRING");
        TestSupport.idleUntil(() -> !recorder.calls.isEmpty(), 10000);
        assertEquals(Arrays.asList("onDiscussionsListReceived [12 Hiring]"), recorder.calls);

        recorder.calls.clear();
        new ArticlesRequest(recorder).search(null, "export");
        TestSupport.idleUntil(() -> !recorder.calls.isEmpty(), 10000);
        assertEquals(Arrays.asList("onArticlesReceived [21 Pricing export]"), recorder.calls);
    }

    @Test
    public void participantAnswersMapToTheModelsAndAddingIsStored() throws Exception {
        new ParticipantsRequest(recorder).getDiscussionParticipants("11");
        TestSupport.idleUntil(() -> !recorder.calls.isEmpty(), 10000);
        assertEquals(Arrays.asList("onParticipantSuggestionsReceived [1 Ann Admin Acme, 2 Bob Member Acme]"), recorder.calls);

        recorder.calls.clear();
        new ParticipantsRequest(recorder).suggestions("-1");
        TestSupport.idleUntil(() -> !recorder.calls.isEmpty(), 10000);
        assertEquals(Arrays.asList("onParticipantSuggestionsReceived [1 Ann Admin Acme, 3 Cy Other Acme]"), recorder.calls);

        recorder.calls.clear();
        ParticipantsRequest request = new ParticipantsRequest();
        request.setParticipantsModifyListener(recorder);
        request.addToDiscussion("11", "3");
        TestSupport.idleUntil(() -> !recorder.calls.isEmpty(), 10000);
        assertEquals(Arrays.asList("onParticipantsAdded 3"), recorder.calls);
        assertEquals(Arrays.asList("1", "2", "3"), standIn.participants("11"));
    }

    private static Profile profile(String userId, String apiKey) {
        Profile profile = new Profile();
        profile.setUserId(userId);
        profile.setApiKey(apiKey);
        Company company = new Company();
        company.setId("1");
        profile.setCompany(company);
        profile.setProgramme(new Programme());
        return profile;
    }

    /** Writes each callback it gets as a line of text. */
    private static class Recorder implements ChangePasswordRequest.ChangePasswordRequestListener,
            CourseworkRequest.CourseworkRequestListener, DiscussionsRequest.DiscussionsRequestListener,
            ArticlesRequest.ArticleRequestListener, ParticipantsRequest.ParticipantsRequestListener,
            ParticipantsRequest.ParticipantsModifyListener {

        final List<String> calls = new ArrayList<>();

        @Override
        public void onPasswordUpdated() {
            calls.add("onPasswordUpdated");
        }

        @Override
        public void onPasswordUpdateFailed(ApiError error) {
            calls.add("onPasswordUpdateFailed " + error.getMessage());
        }

        @Override
        public void onCourseworksReceived(List<Coursework> courseworkList) {
            calls.add("onCourseworksReceived");
        }

        @Override
        public void onCourseworksFailed(ApiError error) {
            calls.add("onCourseworksFailed");
        }

        @Override
        public void onDiscussionsListReceived(List<Discussion> discussionsList) {
            List<String> items = new ArrayList<>();
            for (Discussion d : discussionsList)
                items.add(d.getId() + " " + d.getTitle());
            calls.add("onDiscussionsListReceived " + items);
        }

        @Override
        public void onDiscussionReceived(Discussion discussion, List<Message> messages, Article relatedArticle) {
            List<String> items = new ArrayList<>();
            for (Message m : messages)
                items.add(m.getId() + " " + m.getMessage() + " " + m.getProfile().getFirstName() + " " + m.getProfile().getLastName());
            calls.add("onDiscussionReceived " + discussion.getTitle() + " " + items);
        }

        @Override
        public void onDiscussionFailed(ApiError error) {
            calls.add("onDiscussionFailed");
        }

        @Override
        public void onArticlesReceived(List<Article> articles) {
            List<String> items = new ArrayList<>();
            for (Article a : articles)
                items.add(a.getId() + " " + a.getTitle() + " " + a.getTags().get(0).getName());
            calls.add("onArticlesReceived " + items);
        }

        @Override
        public void onNewsEventsReceived(List<Article> articles) {
            calls.add("onNewsEventsReceived");
        }

        @Override
        public void onRelatedArticlesReceived(List<Article> articles) {
            calls.add("onRelatedArticlesReceived");
        }

        @Override
        public void onArticlesFetchError(ApiError error) {
            calls.add("onArticlesFetchError");
        }

        @Override
        public void onParticipantSuggestionsReceived(List<Profile> participantList) {
            List<String> items = new ArrayList<>();
            for (Profile p : participantList)
                items.add(p.getUserId() + " " + p.getFirstName() + " " + p.getLastName() + " " + p.getCompany().getName());
            calls.add("onParticipantSuggestionsReceived " + items);
        }

        @Override
        public void onParticipantSuggestionsFailed(ApiError error) {
            calls.add("onParticipantSuggestionsFailed");
        }

        @Override
        public void onParticipantsAdded(String participantIds) {
            calls.add("onParticipantsAdded " + participantIds);
        }

        @Override
        public void onParticipantsRemoved(String participantIds) {
            calls.add("onParticipantsRemoved " + participantIds);
        }

        @Override
        public void onParticipantsModifyError(ApiError error) {
            calls.add("onParticipantsModifyError");
        }

        @Override
        public void onRequestFailed(VolleyError error) {
            calls.add("onRequestFailed");
        }
    }
}
