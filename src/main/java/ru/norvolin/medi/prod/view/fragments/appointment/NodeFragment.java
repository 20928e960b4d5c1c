/*
 * Builds an expandable two-level list of appointment nodes from the local database, keeping only
 * the nodes and child nodes whose ids appear in the "idNode" argument. onCreateView filters the
 * nodes and calls addView. addView inflates one group row per node with its child rows, wires the
 * taps, and decides which group starts expanded from the user's node id and node-to-expand id.
 * Every tap runs checkNavigate first, which sends event, promotion and consultation-only nodes to
 * other screens. Otherwise openNodeOnClock expands the group accordion-style, or hands a childless
 * node to the appointment manager. The nodes' open flags and the group rows' index tags are shared
 * by all of these methods.
 */
package ru.norvolin.medi.prod.view.fragments.appointment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Node;
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.service.MakeAppointmentManager;
import ru.norvolin.medi.prod.service.NavigationManager;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;

public class NodeFragment extends ParentFragment {
    /**
     * Read from the shared singleton when the fragment is constructed; onCreateView copies the
     * node id and the node-to-expand id out of it.
     */
    UserData userData = SingletoneData.getInstance().getUserData();

    public static NodeFragment newInstance() {
        return new NodeFragment();
    }

    NavigationManager navigationManager;
    /**
     * layerItem[i] is the row for nodes.get(i), and the row's tag holds i so its tap handler can
     * find the node again.
     */
    View[] layerItem;
    View inflate;
    /**
     * Reassigned for each group, so it keeps only the rows of the last group built; child tap
     * handlers read their Node from the row's tag instead.
     */
    View[] layerItemChild;
    ArrayList<Node> nodes = new ArrayList<>();

    LinearLayout linScrollView;
    private int idNode = 0;//id узла выбранного на главном экране
    /**
     * -1 means no group is opened for idNode. Otherwise it is the index of the last group whose
     * own id, or one of whose children's ids, equals idNode.
     */
    private int openGroup = -1;
    private int nodeIdForExpand; // ид. узла, который должен раскрыться в первую очередь

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_node, container, false);

        idNode = userData.getNode_id();
        nodeIdForExpand = userData.getNodeIdForExpand();

        linScrollView = view.findViewById(R.id.linScrollView);

        navigationManager = new NavigationManager(mContext);

        // onCreateView can run again on the same fragment instance, so the list is emptied before
        // it is refilled.
        nodes.clear();

        ArrayList<Node> dbNode = dbMethods.getDBNode();

        Bundle args = getArguments();
        ArrayList<Integer> idNodesFilter = new ArrayList<>();
        if (null != args) {
            idNodesFilter = args.getIntegerArrayList("idNode");
        }

        // With no "idNode" list, or an empty one, no node is kept and the screen stays empty.
        if (null != idNodesFilter && idNodesFilter.size() > 0) {
            //отбираем нужные узлы
            for (int i = 0; i < dbNode.size(); i++) {
                if(idNodesFilter.contains(dbNode.get(i).getId())) {
                    nodes.add(dbNode.get(i));
                }
            }

            //убираем лишние подузлы
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                // Iterates a copy, so removing children from the node does not disturb the loop.
                List<Node> childsTemp = new ArrayList<>();
                childsTemp.addAll(node.getChilds());
                for (Node child: childsTemp) {
                    if (!idNodesFilter.contains(child.getId())) {
                        node.removeChild(child);
                    }
                }
            }

            addView(inflater);
        }

        return view;
    }

    /**
     * Must run after nodes is filled; it also sets openGroup, which is applied at the end.
     */
    private void addView(LayoutInflater inflater) {
        layerItem = new View[nodes.size()];

        for (int i = 0; i < nodes.size(); i++) {
            layerItem[i] = inflater.inflate(R.layout.layer_item, null);
            layerItem[i].setTag(i);
            Node node = nodes.get(i);
            TextView textView = layerItem[i].findViewById(R.id.textGroup);
            textView.setText(node.getName());
            LinearLayout linChild = layerItem[i].findViewById(R.id.linChild);

            if (node.getChilds() != null) {
                if (node.getChilds().size() > 0) {
                    // A group with children can be opened by its own id as well as by a child's
                    // id.
                    if (node.getId() == idNode)
                        openGroup = i;

                    layerItem[i].findViewById(R.id.imageGroup).setVisibility(View.VISIBLE);

                    layerItemChild = new View[node.getChilds().size()];

                    for (int j = 0; j < node.getChilds().size(); j++) {
                        layerItemChild[j] = inflater.inflate(R.layout.item_spinner, null);
                        TextView tv = layerItemChild[j].findViewById(R.id.textSpin);
                        tv.setText(node.getChilds().get(j).getName());

                        if (node.getChilds().get(j).getId() == idNode) {
                            layerItemChild[j].findViewById(R.id.imageSpin).setVisibility(View.VISIBLE);
                            openGroup = i;
                        }

                        // The child Node itself is the tag, so the handler does not depend on
                        // layerItemChild, which is overwritten per group.
                        layerItemChild[j].setTag(node.getChilds().get(j));
                        layerItemChild[j].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Node nodeTemp = (Node)v.getTag();
                                // true means checkNavigate has already moved to another screen, so
                                // no node is selected.
                                if (checkNavigate(nodeTemp)) {
                                    return;
                                }
                                MakeAppointmentManager.m().selectNodeId(nodeTemp.getId());
                            }
                        });
                        linChild.addView(layerItemChild[j]);
                    }
                } else {
                    layerItem[i].findViewById(R.id.imageGroup).setVisibility(View.GONE);
                }
            } else {
                layerItem[i].findViewById(R.id.imageGroup).setVisibility(View.GONE);
            }

            linScrollView.addView(layerItem[i]);
            layerItem[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int)v.getTag();
                    if (checkNavigate(nodes.get(index))) {
                        return;
                    }
                    LinearLayout linearLayout;
                    // Tapping an open group only collapses it; tapping a closed one goes through
                    // openNodeOnClock, which collapses all the others first.
                    if (nodes.get(index).getOpen()) {
                        nodes.get(index).setOpen(false);
                        linearLayout = v.findViewById(R.id.linChild);
                        linearLayout.setVisibility(View.GONE);
                        ((ImageView) layerItem[index].findViewById(R.id.imageGroup)).setImageResource(R.drawable.ic_arrow_down_blue);
                    } else {
                        openNodeOnClock(index, v);
                    }
                }
            });

            // callOnClick runs the same handler, including checkNavigate, so a target with visit
            // type 2, 4 or 5 navigates away at once. Rows after i are still null here, which is
            // why openNodeOnClock skips null entries.
            if (node.getId() == nodeIdForExpand) {
                // должен раскрыться этот узел
                layerItem[i].callOnClick();
            }
        }


        // Expects a non-null child list on the single node. If it has children, it is opened
        // without a tap.
        if (nodes.size() == 1 && nodes.get(0).getChilds().size() > 0) //если узел единственный и у него есть дочерние - открыть сразу
            openNodeOnClock(0, layerItem[0]);

        // Applied last, so the group holding idNode is the one left expanded. Example: A(10) with
        // children 11 and 12, then B(20), and idNode 12: openGroup is 0, A opens, and child 12
        // shows its mark.
        if (openGroup != -1) {
            openNodeOnClock(openGroup, layerItem[openGroup]);
        }
    }

    /**
     * Collapses every group and marks it closed, then expands this one if it has children. A node
     * without children is selected directly instead. Either way it is marked open.
     */
    private void openNodeOnClock(int index, View v) {
        LinearLayout linearLayout;

        // Entries can be null while addView is still inflating rows, which happens when the expand
        // target triggers a tap early.
        for (View view : layerItem) {
            if (view != null) {
                nodes.get((int) view.getTag()).setOpen(false);
                linearLayout = view.findViewById(R.id.linChild);
                linearLayout.setVisibility(View.GONE);
                ((ImageView) view.findViewById(R.id.imageGroup)).setImageResource(R.drawable.ic_arrow_down_blue);
            }
        }

        if (nodes.get(index).getChilds() != null) {
            if (nodes.get(index).getChilds().size() > 0) {
                layerItem[index].findViewById(R.id.imageGroup).setVisibility(View.VISIBLE);
                linearLayout = v.findViewById(R.id.linChild);
                linearLayout.setVisibility(View.VISIBLE);
            } else {
                MakeAppointmentManager.m().selectNodeId(nodes.get(index).getId());
            }
        } else {
            MakeAppointmentManager.m().selectNodeId(nodes.get(index).getId());
        }

        nodes.get(index).setOpen(true);
        ((ImageView) layerItem[index].findViewById(R.id.imageGroup)).setImageResource(R.drawable.ic_arrow_up_blue);
    }

    //В зависимости от типа visitType функция будет переводить пользователя на необходимый из его фрагмент
    private boolean checkNavigate(Node node) {
        // Returns true only when it has started another screen; the caller then stops. Visit types
        // 0, 1 and 3, and any other value, return false so normal expand or select goes ahead.
        String title = node.getName();
        Bundle newBundle = new Bundle();
        int uslugaId = 0;
        switch (node.getVisitType()) {
            case 0://Любой узел
                break;
            case 1://Только запись через врача
                break;
            case 2://Событие, записи нет
            case 5://Акция, записи нет
                // Types 2 and 5 share the error screen, given result code 2 and the node name for
                // its message.
                newBundle.putInt("KEY_RESULT", 2);
                newBundle.putString("NODE_NAME", title);
                navigationManager.startErrorAppointmentMaking(newBundle);
                return true;
            case 3://Автоматическая услуга
                break;
            case 4://Usluga viewed only for consultation
                // The node's consult id is passed on; OnlyConsultErrorFragment-style screens read
                // such an id to offer the consultation.
                uslugaId = node.getConsult();
                navigationManager.startNotChangeServices(title, uslugaId);
                return true;
        }
        return false;
    }

    private boolean checkForChilds(int node_id) {
        for (Node node: nodes) {
            if (node.getId() == node_id) {
                return node.hasChildren();
            }
        }
        return false;
    }
}
